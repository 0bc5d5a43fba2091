/*
 * Scans a fixed folder on external storage in the background and sorts the files it finds into txt
 * files and Word documents. The results go out through LiveData. Callers observe the getters and
 * then call startScanFile. loadingState reports loading, then OK or an error.
 */
package com.ixravo.ticiqi.viewmodel

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.xyzz.myutils.bean.ResponseBean
import com.xyzz.myutils.show.iLog
import java.io.File
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OtherWayViewModel : ViewModel() {

    /**
     * This folder is the root of the scan.
     */
    private val path = Environment.getExternalStorageDirectory().absolutePath + "/Download/WeiXin"

    private val docFile = MutableLiveData<List<File>>()

    private val txtFile = MutableLiveData<List<File>>()

    private val loadingState = MutableLiveData<ResponseBean<Unit>>()

    fun getDocFile() = docFile

    fun getTxtFile() = txtFile

    fun getLoadingState() = loadingState

    /**
     * These lists are filled on the IO thread and then posted as they are.
     */
    private val docFileResult = ArrayList<File>()
    private val txtFileResult = ArrayList<File>()

    /**
     * 开始扫描文件
     */
    fun startScanFile() {
        // Any state, including OK or error, blocks later calls, so the scan runs once per
        // ViewModel.
        if (loadingState.value != null) return
        // Set at once, on the calling main thread, so a second call right after finds it.
        loadingState.value = ResponseBean.loading()
        // The scan runs on the IO dispatcher, so LiveData is updated with postValue and not with
        // setValue.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val listFile = LinkedList<File>()
                listFile.add(File(path))
                while (listFile.isNotEmpty()) {
                    // pop takes files from the head and addAll appends to the tail, so folders are
                    // walked breadth-first.
                    val file = listFile.pop()
                    iLog("扫描到:${file.absolutePath}")
                    if (file.isDirectory) {
                        // listFiles returns null for a folder that can't be read, and the scan
                        // then treats it as empty and keeps going.
                        listFile.addAll(file.listFiles()?.toList() ?: emptyList())
                    } else if (file.isFile) {
                        when {
                            // 文本文件获取
                            file.name.endsWith(".txt") -> txtFileResult.add(file)
                            // The suffix check is case-sensitive, so a file named "A.DOC" is not
                            // collected.
                            file.name.endsWith(".doc")
                                    || file.name.endsWith(".docx") -> docFileResult.add(file)
                        }
                    }
                }
                // Results are posted only after the whole walk is done, so observers never see a
                // partial list.
                docFile.postValue(docFileResult)
                txtFile.postValue(txtFileResult)
                loadingState.postValue(ResponseBean.OK)
            } catch (e: Exception) {
                // On failure neither file list is posted, and only the message reaches observers.
                loadingState.postValue(ResponseBean.error(e.message))
            }
        }
    }
}
