/*
 * Treats a path as a link when its canonical path differs from its absolute path, so paths with
 * "." or ".." segments are rejected too.
 */
package com.lorririx.localmedia.scan.filter;

import java.io.File;

/**
 * 文件是否是软接
 *  
 */
public class SoftLinkFilter extends Filter {

    private boolean isSoftLink(File file) {
        String canonicalPath = "";
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (Exception e) {

        }
        return !canonicalPath.equals(file.getAbsolutePath());
    }

    @Override
    protected boolean doFilter(File file) {

        return isSoftLink(file);
    }

}
