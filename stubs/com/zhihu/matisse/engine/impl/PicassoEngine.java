package com.zhihu.matisse.engine.impl;

/** Stand-in for Matisse's Picasso image engine: the system's picker that the stand-in asks draws its own thumbnails. */
public class PicassoEngine {
}
