/*
 * Lists the kinds of options for launcher items, widgets, folders, suggestions and settings, with
 * each entry's ordinal marked beside it.
 */
package app.launcher

/**
 * Entries carry no data, so each is identified only by name and position: renaming one changes
 * name() and valueOf lookups, and moving one changes its ordinal.
 */
enum class OptionType {
    /*0*/ CALENDAR_LAUNCH_TIP,

    /*1*/
    INSTALL,

    /*2*/
    SUGGESTIONS_REMOVE,

    /*3*/
    SUGGESTIONS_ADD,

    /*4*/
    DEFAULT_CLOCK,

    /*5*/
    BL_REMOVE,

    /*6*/
    FAVORITES_ADD,

    /*7*/
    FAVORITES_EDIT,

    /*8*/
    FAVORITES_ADD_FROM_BLACKLIST,

    /*9*/
    USAGE_STATS,

    /*10*/
    BL_ADD,

    /*11*/
    NO_UNINSTALL,

    /*12*/
    UNINSTALL,

    /*13*/
    REMOVE_UNINSTALLED,

    /*14*/
    MEDIA_COLLAPSED,

    /*15*/
    WIDGET_RESIZE,

    /*16*/
    WIDGET_REPLACE_CLOCK,

    /*17*/
    WIDGET_FILL_SCREEN,

    /*18*/
    WIDGET_REPLACE,

    /*19*/
    WIDGET_REMOVE,

    /*20*/
    SHORTCUT_ADD,

    /*21*/
    BL_REMOVE_FOLDER,

    /*22*/
    SESAME_SHORTCUT_ADD,

    /*23*/
    SHORTCUT_REMOVE,

    /*24*/
    FOLDER_REMOVE,

    /*25*/
    AT_A_GLANCE_MOVE,

    /*26*/
    NIAGARA_BUTTON_TAP_ACTION,

    /*27*/
    NIAGARA_BUTTON_SWIPE_UP_ACTION,

    /*28*/
    NIAGARA_BUTTON_ICON_TYPE,

    /*29*/
    OPEN_SETTINGS,

    /*30*/
    OPEN_PRO_SCREEN,

    /*31*/
    MORE,

    /*32*/
    EXPANDED_DIVIDER,

    /*33*/
    MEDIA_EXPANDED,

    /**
     * Ordinal 34, continuing the marked numbering.
     */
    EDIT_ICON_OR_NAME,
    /**
     * Ordinal 35, the last entry.
     */
    EXPANDED_BL_ADD,
}
