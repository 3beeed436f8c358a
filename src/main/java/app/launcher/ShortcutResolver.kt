package app.launcher

interface ShortcutResolver {
  fun matches(choice: Choice): Boolean
  fun resolve(choice: Choice, host: ActionRow.ItemHost): ActionRow
}
