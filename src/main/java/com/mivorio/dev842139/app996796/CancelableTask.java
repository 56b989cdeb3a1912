package com.mivorio.dev842139.app996796;

// cancelable task interface
public interface CancelableTask extends Cancelable {}
