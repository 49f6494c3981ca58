package kg.etnomedia.utils

class Constants {

    companion object {
        /**
         * Kept as a compile-time constant so it can be inlined wherever it is used.
         */
        const val GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

        /**
         * The backend's address. It points at this machine, where the stand-in in stubs/ answers.
         */
        const val BASE_URL = "http://127.0.0.1:18080/"
    }
}
