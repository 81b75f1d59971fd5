/*
 * A serializable list of TPPkg entries that activities pass to each other as the TPX_CFG extra.
 */
package com.brimevo.android.playtouch;

import java.io.Serializable;
import java.util.ArrayList;

public class TPXCfg implements Serializable {
	private static final long serialVersionUID = 1L;
	ArrayList<TPPkg> mList = new ArrayList<TPPkg> ();
	
	public void add (TPPkg pkg) {
		mList.add (pkg);
	}
	
	public void clear () {
		mList.clear ();
	}
	
	public void remove (int i) {
		mList.remove (i);
	}
	
	/**
	 * Adopts the given list itself rather than copying it, so later changes through either
	 * reference show in both.
	 */
	public void clone (ArrayList<TPPkg> list) {
		mList = list;
	}
	
	public TPPkg get (int i) {
		return mList.get (i);
	}
	
	public boolean isEmpty () {
		return mList.isEmpty ();
	}
	
	public int size () {
		return mList.size ();
	}
	
	public ArrayList<TPPkg> get () {
		return mList;
	}
	
	/**
	 * Returns true when the sizes match and each entry of cfg matches some entry here. Matches are
	 * not used up, so if A matches A, entries A, B here against A, A in cfg still give true.
	 */
	public boolean compare (TPXCfg cfg) {
		boolean bCmp = false;
		int nCount = 0;
		
		if (mList.size () == cfg.size ()) {
			for (int i = 0; i < cfg.size (); i++) {
				for (int j = 0; j < mList.size (); j++) {
					if (mList.get (j).compare (cfg.get (i))) {
						++nCount;
						break;
					}
				}
			}
			if (mList.size () == nCount)	{
				bCmp = true;
			} else {
				bCmp = false;
			}
		} else {
			bCmp = false;
		}
		
		return bCmp;
	}
}
