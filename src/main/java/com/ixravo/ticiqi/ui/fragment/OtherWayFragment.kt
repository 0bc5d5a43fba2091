/*
 * Lists local files of one kind, Word documents or plain text, and opens the chosen one in
 * CreateTiciActivity. The kind comes from the fragment arguments written by newInstance, and it
 * picks which LiveData of the activity-scoped OtherWayViewModel is observed and which icon the
 * adapter shows. After the view is created, a scan is requested. The file list then drives both
 * the adapter and a ViewSwitcher between the list and an empty view, while the loading state shows
 * or hides a dialog until the view is destroyed.
 */
package com.ixravo.ticiqi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.activity.CreateTiciActivity
import com.ixravo.ticiqi.viewmodel.OtherWayViewModel
import com.xyzz.myutils.base.BaseViewHolder
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import java.io.File

class OtherWayFragment : Fragment(R.layout.fragment_other_way) {

    companion object {
        private const val TYPE_KEY = "type_k"

        /**
         * Stores the enum name rather than the value, so the type is read back from the arguments
         * whenever the fragment is re-created.
         */
        fun newInstance(type: Type): OtherWayFragment {
            val fragment = OtherWayFragment()
            fragment.arguments = Bundle().apply {
                putString(TYPE_KEY, type.name)
            }
            return fragment
        }
    }

    enum class Type {
        word, txt;
    }

    private val type: Type by lazy {
        // Missing arguments fall back to word, while a name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        arguments?.getString(TYPE_KEY)?.let { Type.valueOf(it) } ?: Type.word
    }

    private val viewModel by lazy {
        // Scoped to the activity, so every fragment of that activity shares one OtherWayViewModel
        // and its file lists.
        ViewModelProvider(requireActivity()).get(OtherWayViewModel::class.java)
    }

    private val docAdapter by lazy {
        OtherDocAdapter(type == Type.word)
    }

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.otherDoc).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = docAdapter
        }
        // The scan is requested each time the view is created, before either list is observed.
        viewModel.startScanFile()
        val files = when (type) {
            Type.word -> viewModel.getDocFile()
            Type.txt -> viewModel.getTxtFile()
        }
        // The switch relies on the ViewSwitcher holding two children, the list and the empty view.
        // A non-empty list while the empty view shows gives true xor false and switches to the
        // list, and an empty list while the list shows gives false xor true and switches back. The
        // other two cases leave the view alone.
        files.observe(viewLifecycleOwner) {
            // Show the list when files were found, the empty view otherwise
            if (it.isNotEmpty() xor (requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView ==
                        requireView().findViewById<RecyclerView>(R.id.otherDoc))
            ) {
                requireView().findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            }
            docAdapter.setData(it)
        }
        viewModel.getLoadingState().observe(viewLifecycleOwner) {
            // Only a state reporting accomplishment hides the dialog, and a null state or any
            // other state shows it.
            if (it?.isAccomplish() == true) {
                loadingDialog.dismiss()
            } else {
                loadingDialog.show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The loading observer goes with the view, so the dialog it showed is closed here too.
        loadingDialog.dismiss()
    }


    /**
     * isDoc picks the row icon for Word or text files. The rows come from the adapter's own list,
     * which setData clears and refills as a whole before redrawing every row.
     */
    class OtherDocAdapter(val isDoc: Boolean) :
        RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = arrayListOf<File>()

        fun setData(list: List<File>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_other_way, parent, false)
            )
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            if (isDoc) {
                holder.getView<ImageView>(R.id.otherWayIcon)
                    .setImageResource(R.mipmap.ic_other_way)
            } else {
                holder.getView<ImageView>(R.id.otherWayIcon)
                    .setImageResource(R.mipmap.ic_other_way_txt)
            }
            val file = listData[position]
            holder.getView<TextView>(R.id.otherWayName).text = file.name
            // The click captures this row's File, so the path passed to CreateTiciActivity matches
            // the bound position even after the holder is reused and rebound.
            holder.itemView.setOnClickListener {
                it.context.startActivity(
                    CreateTiciActivity.getIntent(
                        it.context,
                        file.absolutePath
                    )
                )
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }
    }
}
