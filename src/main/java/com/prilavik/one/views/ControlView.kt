package com.prilavik.one.views

/**
 * Marks the element views that show an input or media control (text, date, web, video, audio).
 */
interface ControlView
