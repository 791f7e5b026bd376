package cz.ixvevan.antigravity_smart

/** Uživatelova volba „nechat displej zapnutý“ (kanál app, metoda keepScreenOn). */
object ScreenKeep {
    @Volatile var userWantsScreenOn = false
}
