/*
 * Stand-in for the Matisse picker library's Glide image engine (com.zhihu.matisse), which no
 * registry here serves. The system's picker draws its own thumbnails, so this is a plain class.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
