package com.syrafen.hdplayer;

import java.util.ArrayList;

/**
 * Plain holder with public fields and no checks, so any reference field may be null.
 */
public class LastPlaylistInfo {
  public int    index; // last id index of array id.
  public long   id;    // last play id
  public String type;
  public ArrayList<String> playlist;
  public long[] playlistIds;
}
