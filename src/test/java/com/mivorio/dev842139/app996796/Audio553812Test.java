package com.mivorio.dev842139.app996796;

public class Audio553812Test extends AudioScreenTest {
    public Audio553812Test() {
        // its info dialog shows a file's title and description, not its tags
        super(Audio553812.class, false);
    }
}
