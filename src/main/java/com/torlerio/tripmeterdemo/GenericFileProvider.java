package com.torlerio.tripmeterdemo;

import b.g.d.b_2;

/********************************************************************
* File provider.
********************************************************************/
public class GenericFileProvider extends b_2 {}
