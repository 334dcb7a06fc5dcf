// Stand-in for OMID's Owner.
package com.iab.omid.library.mygames.adsession;

public enum Owner { NATIVE, JAVASCRIPT, NONE }
