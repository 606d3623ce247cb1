package com.allevo.hypermodes.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object ModeRepository {
    /** Emits the stored modes (the defaults when none are stored), read off the main thread. */
    fun getModes(context: Context): Flow<List<Mode>> = flow {
        emit(ModeStore.load(context) { DefaultModes.get() })
    }.flowOn(Dispatchers.IO)
}
