package com.mivorio.dev842139.app996796;

// how the player gets its audio; sent to AudioService as the PLAYER_TYPE extra (the ordinal)
public enum PlayerType { STREAM }
