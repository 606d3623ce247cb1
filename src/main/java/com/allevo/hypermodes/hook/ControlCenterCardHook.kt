package com.allevo.hypermodes.hook

import android.content.Context
import android.util.Log
import android.view.View
import com.allevo.hypermodes.controlcenter.FocusCardDetailViews
import com.allevo.hypermodes.controlcenter.FocusCardSnapshot
import com.allevo.hypermodes.controlcenter.FocusModeDetailSession
import com.allevo.hypermodes.controlcenter.FocusModeDisplayNameResolver
import com.allevo.hypermodes.controlcenter.SettingsFocusCardConfigStore
import com.allevo.hypermodes.systemserver.config.ModeConfig
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The "Focus" card of the control center, in SystemUI's control-center plugin: installs the five
 * hookers on the plugin's classes (loaded by [install]'s class loader) and owns the detail sessions.
 */
internal class ControlCenterCardHook(
    private val module: XposedModule,
    private val context: Context,
) {
    private val sessions = Collections.synchronizedMap(WeakHashMap<Any, FocusModeDetailSession>())

    fun install(classLoader: ClassLoader) {
        instance = this
        val distributor = classLoader.loadClass(DISTRIBUTOR_CLASS)
        val content = classLoader.loadClass(DETAIL_CONTENT_CLASS)
        val adapter = classLoader.loadClass(DETAIL_ADAPTER_CLASS)
        val owner = classLoader.loadClass(DETAIL_OWNER_CLASS)
        val adapterField = owner.getDeclaredField(DETAIL_ADAPTER_FIELD).apply { isAccessible = true }
        hook(distributor, DISTRIBUTE_PANELS, DistributePanelsHooker(classLoader, this))
        hook(adapter, GET_ITEM_COUNT, ItemCountHooker(content))
        hook(adapter, BIND_ROW, RowVisualCleanupHooker(content, classLoader))
        hook(adapter, MAP_ROW, AdapterMappingHooker())
        hook(owner, CLOSE_DETAIL, DetailCloseHooker(adapterField, this))
    }

    private fun hook(type: Class<*>, name: String, hooker: XposedInterface.Hooker) {
        module.hook(type.declaredMethods.first { it.name == name })
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept(hooker)
    }

    /** Opens the Focus detail of [owner] inside its native detail [content]; returns the detail view. */
    fun openDetail(owner: Any, content: Any, tail: FocusTail): Any {
        val session = newSession(tail)
        sessions[owner] = session
        return session.open(content)
    }

    /** A session on the shared config whose snapshots go to [tail]'s face. */
    private fun newSession(tail: FocusTail): FocusModeDetailSession {
        lateinit var session: FocusModeDetailSession
        session = FocusModeDetailSession(
            SettingsFocusCardConfigStore(context),
            FocusCardDetailViews(context, { session }, ::displayName),
            tail::show,
        )
        return session
    }

    private fun displayName(mode: ModeConfig): String =
        runCatching { FocusModeDisplayNameResolver(context.resources, context.packageName).resolve(mode) }.getOrDefault(mode.name)

    fun findSession(target: Any?): FocusModeDetailSession? = target?.let { sessions[it] }

    fun logMsg(msg: String, t: Throwable? = null) {
        module.log(if (t == null) Log.INFO else Log.ERROR, TAG, if (t == null) msg else "$msg: ${Log.getStackTraceString(t)}")
    }

    /**
     * The tail entry of the main panel that opens the Focus detail. Its face, the displayed mode's name
     * (the card's title when there is no mode) and whether that mode is on, follows the session's snapshot.
     */
    class FocusTail(private val hook: ControlCenterCardHook) {
        var title = CARD_TITLE
            private set
        var isOn = false
            private set

        init {
            hook.newSession(this).refresh()
        }

        fun open(owner: Any, content: Any): Any = hook.openDetail(owner, content, this)

        internal fun show(snapshot: FocusCardSnapshot) {
            title = snapshot.displayedMode?.let(hook::displayName) ?: CARD_TITLE
            isOn = snapshot.isActive
        }
    }

    companion object {
        private const val TAG = "HyperModes.ControlCenter"
        const val CARD_TITLE = "Focus"
        const val DISTRIBUTOR_CLASS = "miui.systemui.controlcenter.panel.main.MainPanelContentDistributor"
        const val DISTRIBUTE_PANELS = "distributePanels"
        const val PANELS_FIELD = "panels"
        const val DETAIL_CONTENT_CLASS = "miui.systemui.controlcenter.panel.detail.DetailPanelContent"
        const val DETAIL_ADAPTER_CLASS = "miui.systemui.controlcenter.panel.detail.DetailPanelContent\$DetailAdapter"
        const val GET_ITEM_COUNT = "getItemCount"
        const val BIND_ROW = "onBindViewHolder"
        const val MAP_ROW = "getItemSpec"
        const val DETAIL_OWNER_CLASS = "miui.systemui.controlcenter.panel.detail.DetailPanelController"
        const val DETAIL_ADAPTER_FIELD = "detailAdapter"
        const val CLOSE_DETAIL = "closeDetail"

        @Volatile
        private var instance: ControlCenterCardHook? = null

        val focusTailInsertionLogged = AtomicBoolean(false)

        /** A close call while the owner still holds its detail adapter closes an open detail. */
        fun isClosingDetailInvocation(target: Any?, detailAdapterField: Field): Boolean =
            target != null && detailAdapterField.get(target) != null

        /** Adds the Focus tail to the distributed panels once; true when it was added by this call. */
        @Suppress("UNCHECKED_CAST")
        fun insertFocusTailFromDistributor(distributor: Any?, classLoader: ClassLoader): Boolean {
            val hook = instance ?: return false
            val field = distributor?.javaClass?.getDeclaredField(PANELS_FIELD)?.apply { isAccessible = true } ?: return false
            val panels = field.get(distributor) as? MutableList<Any?> ?: return false
            if (panels.any { it is FocusTail }) return false
            return panels.add(FocusTail(hook))
        }

        fun resolveBoundItemView(holder: Any?): View? = holder as? View
            ?: holder?.javaClass?.let { type ->
                generateSequence(type) { it.superclass }
                    .firstNotNullOfOrNull { runCatching { it.getDeclaredField("itemView") }.getOrNull() }
                    ?.apply { isAccessible = true }?.get(holder) as? View
            }
    }
}
