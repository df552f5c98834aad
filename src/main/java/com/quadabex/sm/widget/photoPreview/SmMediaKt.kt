package com.quadabex.sm.widget.photoPreview

// for videos (media type 2) the thumbnail is the image to show
val SmMedia.imagePath: String?
get() = if(mediaType == 2) thumb else url
