package prirotra.com.crittercam.chromecast;

/** skeleton */
public class PlayListItem { }
