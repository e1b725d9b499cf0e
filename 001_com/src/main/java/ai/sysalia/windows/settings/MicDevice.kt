package ai.sysalia.windows.settings

data class MicDevice(val key: String, val name: String) {
    companion object {
        /**
         * Its blank key makes setDevice clear the stored preference instead.
         */
        val DEFAULT = MicDevice(key = "", name = "Automatic")
    }
}
