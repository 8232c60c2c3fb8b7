/*
 * Fixed set of lobby tabs, each carrying its label string.
 */
package ixsaza.launcher

enum class LobbyTab(val label: String) { HOME("Home"), NEWS("News"), ROADMAP("Roadmap") }
