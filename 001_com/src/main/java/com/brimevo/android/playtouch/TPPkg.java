/*
 * Holds one app entry as a display name, package name, icon and in-use flag, with a setter and
 * getter for each, plus three compare overloads that match entries on both names or on the package
 * name alone.
 */
package com.brimevo.android.playtouch;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

class TPPkg implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private String strAppName; // 개체 표시 이름
  private String strPkgName; // 패키지 명
  private Drawable dIcon; // 개체 Icon 표시
  private boolean bUse; // 개체 사용 유무
  
  //생성자
  public TPPkg() 
  {
    strAppName = null;
    strPkgName = null;
    dIcon = null;
    bUse = false; // 기본값
  }
  
  /**
   * The icon stays null and bUse stays false, their field defaults.
   */
  public TPPkg(String strAppName, String strPkgName)
  {
    this.strAppName = strAppName;
    this.strPkgName = strPkgName;
  }
  
  public TPPkg(String strAppName, String strPkgName, Drawable dIcon, boolean bUse)
  {
    this.strAppName = strAppName;
    this.strPkgName = strPkgName;
    this.dIcon = dIcon;
    this.bUse = bUse;
  }
  
  /**
   * bUse keeps its default of false here.
   */
  public TPPkg(String strAppName, String strPkgName, String strClsName, Drawable dIcon)
  {
    this.strAppName = strAppName;
    this.strPkgName = strPkgName;
    this.dIcon = dIcon;
  }
  
  public void setAppName(String strAppName) { this.strAppName = strAppName; }
  
  public String getAppName() { return strAppName; }
  
  public void setPkgName(String strPkgName) { this.strPkgName = strPkgName; }
  
  public String getPkgName() { return strPkgName; }
  
  public void setIcon(Drawable dIcon) { this.dIcon = dIcon; }
  
  public Drawable getIcon() { return dIcon; }
  
  public void clearIcon() { dIcon = null; }
  
  public void setUse(boolean bUse) { this.bUse = bUse; }
  
  public boolean getUse() { return bUse; }
  
  // 개체(여기선 객체를 의미) 안의 두개의 TPPkg를 비교할 때 사용
  public boolean compare(TPPkg tpkg)
  {
    // True only when both names match. A name matches when both sides are null or when equals
    // holds, so ("Maps", null) matches ("Maps", null) but not ("Maps", "x"). tpkg must be
    // non-null, because its fields are read directly.
    return (((strAppName == null && tpkg.strAppName == null) || (strAppName != null && strAppName.equals(tpkg.strAppName))) && ((strPkgName == null && tpkg.strPkgName == null) || (strPkgName != null && strPkgName.equals(tpkg.strPkgName))));
  }
  
  // 생성한 객체와 다른 개체의 변수로 비교할때 사용
  public boolean compare(String strAppName, String strPkgName)
  {
    // Uses the same rule on loose values, so a caller can test an entry without first building a
    // TPPkg.
    return (((this.strAppName == null && strAppName == null) || (this.strAppName != null && this.strAppName.equals(strAppName))) && ((this.strPkgName == null && strPkgName == null) || (this.strPkgName != null && this.strPkgName.equals(strPkgName))));
  }
  
  // strPkgName만 가지고 비교할때 사용
  public boolean compare(String strPkgName)
  {
    // Matches on the package name only. A null argument matches only an entry whose package name
    // is also null.
    return ((this.strPkgName == null && strPkgName == null) || (this.strPkgName != null && this.strPkgName.equals(strPkgName)));
  }
}
