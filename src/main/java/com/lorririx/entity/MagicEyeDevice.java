package com.lorririx.entity;

/**
 * 魔眼设备
 */
public class MagicEyeDevice {
}
