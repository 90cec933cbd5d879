// Stand-in: JMRTD's JPEG 2000 bitmap, which no registry serves (see README). ARGB pixels, row by row.
package org.jmrtd.jj2000

class Bitmap(val pixels: IntArray, val width: Int, val height: Int)
