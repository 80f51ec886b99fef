package app.quavetro.ui

/** The more-apps dialogue's layouts, views and drawables, by the names its code uses. */
object LayoutIds {
    val moreAppsDialogue = R.layout.more_apps_dialogue
    val moreAppsGridItem = R.layout.more_apps_grid_item
}

object ViewIds {
    val gvMoreApps = R.id.gvMoreApps
    val iv_title = R.id.iv_title
    val btnExit = R.id.btnExit
    val btnCancel = R.id.btnCancel
}

object DrawableIds {
    val noInternet = R.drawable.no_internet
}
