/*
 * Holds a mutable width and height whose ratio is computed on each read.
 */
package com.dradalio.libs

class CameraSize(var width:Int, var height:Int) {
    var ratio:Double = 1.0
        get() {
            return width /height.toDouble()
        }
        set(value) {field = value}
}
