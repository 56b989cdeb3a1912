package com.mivorio.dev842139.app996796;

// one entry of an ItemStore
public class TrackSlot {
}
