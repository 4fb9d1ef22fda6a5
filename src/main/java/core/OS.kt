/*
 * Operating systems the app tells apart; systemOS maps the running host here.
 */
package core

enum class OS {
    windows,
    macos,
    linux
}
