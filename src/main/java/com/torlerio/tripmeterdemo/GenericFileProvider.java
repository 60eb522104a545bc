package com.torlerio.tripmeterdemo;

import androidx.core.content.FileProvider;

/********************************************************************
* File provider.
********************************************************************/
public class GenericFileProvider extends FileProvider {}
