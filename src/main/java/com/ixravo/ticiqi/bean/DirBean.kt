/*
 * Folder node; every field has a default, so unfilled fields read as 0, an empty name or null.
 */
package com.ixravo.ticiqi.bean

/**
 * One folder of the tree getFolders returns; [pid] 0 is the root, [childs] its subfolders.
 */
class DirBean : TreeBean() {
    var id: Int = 0
    var pid: Int = 0
    var name: String = ""
    var time: String? = null
    var childs: List<DirBean>? = null
}
