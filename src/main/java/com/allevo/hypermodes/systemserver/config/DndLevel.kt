package com.allevo.hypermodes.systemserver.config

/** The same values as the app's DndLevel. */
typealias DndLevel = com.allevo.hypermodes.data.DndLevel
