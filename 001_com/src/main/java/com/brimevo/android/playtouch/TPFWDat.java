/*
 * Serializable record made up of an ordered list of TPCell entries plus an image string, an
 * orientation and a tap flag. compare treats two records as equal only when the metadata and every
 * cell match in order.
 */
package com.brimevo.android.playtouch;

import java.io.Serializable;
import java.util.ArrayList;

public class TPFWDat implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final int MAX_INPUT = 5;
	
	ArrayList<TPCell> mList = new ArrayList<TPCell>();
	String strImage = "";
	int nOrientation = 0;
	boolean bTap = false;
	
	public TPFWDat(){
	}
	
	public void add(TPCell _t){
		mList.add(_t);
	}
	
	public void clear(){
		mList.clear();
	}
	
	/**
	 * Stores the given list itself rather than a copy, so later changes through either reference
	 * are seen by both.
	 */
	public void clone(ArrayList<TPCell> _a){
		mList = _a;
	}
	
	public TPCell get(int _i){
		return mList.get(_i);
	}
	
	public boolean isEmpty(){
		return mList.isEmpty();
	}
	
	public int size(){
		return mList.size();
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this record.
	 */
	public ArrayList<TPCell> get(){
		return mList;
	}
	
	public void setImage(String _s){
		strImage = _s;
	}
	
	public String getImage(){
		return strImage;
	}
	
	public void setOrientation(int _i){
		nOrientation = _i;
	}
	
	public int getOrientation(){
		return nOrientation;
	}
	
	public void setTap(boolean _b){
		bTap = _b;
	}
	
	public boolean getTap(){
		return bTap;
	}
	
	public boolean compare(TPFWDat _tpdat){
		// Checking sizes first ensures that the index loop below never goes past the end of the
		// other list.
		if(strImage.equals(_tpdat.getImage())
					 && nOrientation == _tpdat.getOrientation()
					 && bTap == _tpdat.getTap()
					 && size()==_tpdat.size()){
			for(int i=0;i<size();i++){
				if(!get(i).compare(_tpdat.get(i))){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}
	
}
