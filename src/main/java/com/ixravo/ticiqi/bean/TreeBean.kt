/*
 * Empty open base class that TiciBean extends.
 */
package com.ixravo.ticiqi.bean

open class TreeBean {
}
