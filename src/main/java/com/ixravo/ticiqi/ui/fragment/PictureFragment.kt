package com.ixravo.ticiqi.ui.fragment

import androidx.fragment.app.Fragment
import com.ixravo.ticiqi.R

/**
 * A page of PicVideoLinesActivity.
 */
class PictureFragment : Fragment(R.layout.fragment_picture)
