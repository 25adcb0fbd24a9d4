/*
 * Application class that inherits all behaviour from BaseApplication unchanged.
 */
package com.solrimex.solrimex

import app.BaseApplication

class MainApplication : BaseApplication()
