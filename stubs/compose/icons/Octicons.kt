// Stand-in for the compose-icons Octicons set (not served by the registries here).
package compose.icons

object Octicons
