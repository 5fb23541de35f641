package quarivia.sync.filter

object SelectionParser {
    fun parseSelection(selection: String): List<PathRule> {
        // an empty selection holds no rules, as an empty rule list is written
        if (selection.isEmpty()) return emptyList()
        return selection.split(",").map { part ->
            val include = when(part[0]) {
                '+' -> true
                '-' -> false
                else -> error("Missing action for part '$part'")
            }
            PathRule(include, part.substring(1))
        }
    }

    fun stringifySelection(rules: List<PathRule>): String {
        return rules.map { rule -> "${if(rule.include) "+" else "-"}${rule.pathGlob}" }.joinToString(",")
    }
}
