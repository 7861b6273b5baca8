/*
 * Wires the Flutter engine's method channels to native handlers: one channel for the meter tool,
 * one for each of the two lock families, and a plugin registered through a minimal registrar. The
 * lock managers are built once per engine setup and keep their SDK state across calls. A fresh
 * handler object serves each call and is given the manager and the activity.
 */
package com.dzd.cbm

import android.content.Context

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import tools.Lz485MethodCallHandler
import tools.LzHXLockManager
import tools.LzHXLockMethodCallHandler
import tools.LzMvLockManager
import tools.LzMvLockMethodCallHandler
import tools.LzNativeToolPlugin

class MainActivity : FlutterActivity() {
    var context: Context? = null
    lateinit var binaryMessenger: BinaryMessenger
    private lateinit var hxLockManager: LzHXLockManager
    private lateinit var mvLockManager: LzMvLockManager

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        context = this
        binaryMessenger = flutterEngine
        val hxChannel = MethodChannel(binaryMessenger, "LzHXLock")
        val mvChannel = MethodChannel(binaryMessenger, "LzMvLock")
        // Each manager gets the same channel object that its handler listens on, so events it
        // pushes back reach the Dart side under that channel's name.
        hxLockManager = LzHXLockManager(hxChannel)
        mvLockManager = LzMvLockManager(this, mvChannel)

        MethodChannel(binaryMessenger, "Lz485Tool").setMethodCallHandler { call, result ->
            Lz485MethodCallHandler().setMethodCallHandler(call, result, this)
        }
        hxChannel.setMethodCallHandler { call, result ->
            LzHXLockMethodCallHandler().setMethodCallHandler(call, result, hxLockManager, this)
        }
        mvChannel.setMethodCallHandler { call, result ->
            LzMvLockMethodCallHandler().setMethodCallHandler(call, result, mvLockManager, this)
        }
        LzNativeToolPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun messenger(): BinaryMessenger = binaryMessenger
            override fun activity() = this@MainActivity
        })
    }
}
