package com.belrivio.implayer.data;

/**
 * A stream choice handed to the screens' onStreamLinkSelected / onStreamLinkChosen callbacks.
 * No screen in the project reads it, so it has no members yet.
 */
public class StreamLink {
}
