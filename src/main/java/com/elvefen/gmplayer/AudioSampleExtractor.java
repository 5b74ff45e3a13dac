/*
 * Source of timed audio units for the renderer: init once with a start time, read repeatedly, then
 * stop. The renderer treats a null read as nothing to play yet.
 */
package com.elvefen.gmplayer;

interface AudioSampleExtractor {
    void init(Long startTimeUs);
    AudioUnit read();
    void stop();
}
