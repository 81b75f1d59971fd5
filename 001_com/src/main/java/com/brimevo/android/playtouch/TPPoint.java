/*
 * Holds an integer x and y coordinate pair, read through getters.
 */
package com.brimevo.android.playtouch;

public class TPPoint
{
  int nX = 0;
  int nY = 0;
  
  public TPPoint(int nX, int nY)
  {
    this.nX = nX;
    this.nY = nY;
  }
  
  public int getX() { return nX; }

  public int getY() { return nY; }
}
