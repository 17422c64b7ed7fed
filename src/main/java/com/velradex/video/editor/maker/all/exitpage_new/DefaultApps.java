/*
 * Two parallel arrays: entry i of the links belongs to entry i of the names.
 */
package com.velradex.video.editor.maker.all.exitpage_new;

/**
 * The six tiles ExitActivity shows while no exit-ads feed has been saved yet.
 */
public class DefaultApps {

    public static String[] playStoreLinks = {
        "https://play.google.com/store/apps/details?id=com.velradex.photoeditor",
        "https://play.google.com/store/apps/details?id=com.velradex.musicplayer",
        "https://play.google.com/store/apps/details?id=com.velradex.voicerecorder",
        "https://play.google.com/store/apps/details?id=com.velradex.slideshow",
        "https://play.google.com/store/apps/details?id=com.velradex.audiocutter",
        "https://play.google.com/store/apps/details?id=com.velradex.screenrecorder"
    };

    /**
     * Must keep the same length and order as playStoreLinks, or a tile gets another app's name.
     */
    public static String[] appNames = {
        "Photo Editor",
        "Music Player",
        "Voice Recorder",
        "Slideshow Maker",
        "Audio Cutter",
        "Screen Recorder"
    };
}
