/*
 * Serializable value for one cell: a missed flag, a column and row, and start and end coordinates.
 * It is compared field by field with another cell.
 */
package com.brimevo.android.playtouch;

import java.io.Serializable;

public class TPCell implements Serializable {
	private static final long serialVersionUID = 1L;
	
	boolean bMissed = false;
	/**
	 * The -1 defaults are always replaced, because the only constructor assigns every field.
	 */
	int nCol = -1;
	int nRow = -1;
	int nSx = 0;
	int nSy = 0;
	int nEx = 0;
	int nEy = 0;
	
	public TPCell(boolean _b, int _iC, int _iR, int _iSx, int _iSy, int _iEx, int _iEy){
		bMissed = _b;
		nCol = _iC;
		nRow = _iR;
		nSx = _iSx;
		nSy = _iSy;
		nEx = _iEx;
		nEy = _iEy;
	}
	
	public boolean getMissed(){ return bMissed; }
	public int getCol(){ return nCol; }
	public int getRow(){ return nRow; }
	public int getSx(){ return nSx; }
	public int getSy(){ return nSy; }
	public int getEx(){ return nEx; }
	public int getEy(){ return nEy; }
	
	/**
	 * All seven fields must match; a null argument throws NullPointerException.
	 */
	public boolean compare(TPCell _cll){
		return bMissed==_cll.bMissed && 
					nCol==_cll.nCol && 
					nRow==_cll.nRow && 
					nSx==_cll.nSx &&
					nSy==_cll.nSy &&
					nEx==_cll.nEx &&
					nEy==_cll.nEy;
	}

}
