package app

import android.app.Application

/**
 * The application base that MainApplication extends.
 */
open class BaseApplication : Application()
