// Stand-in for the miuix UI library (top.yukonga.miuix.kmp), written from this project's calls:
// the icon namespaces; the icons themselves are extension properties in icon.symbol / icon.extended.
package top.yukonga.miuix.kmp.icon

object MiuixIcons {
    object Symbol
}
