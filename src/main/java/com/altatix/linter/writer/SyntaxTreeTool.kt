package com.altatix.linter.writer

import com.altatix.astgrep.AstGrep
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.linter.check.CodeCheck
import com.altatix.sourceparser.SyntaxNode
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Prints a snippet's parse tree, so the rule can name what it matches by what
 * it is.
 *
 * An `ast-grep` rule describes code by its syntax-tree node kinds. This tool
 * parses the code the rule is about, so the rule can use the kinds the tree
 * actually has. It only reads the snippet it is given.
 */
class SyntaxTreeTool : AiTool {

    override val name = NAME
    override val title = "Reading the syntax tree"
    override val description =
        "The Tree-sitter syntax tree of a code snippet, as a code rule matches it: each node's kind, " +
            "its field name, and a leaf's text. Use it before writing a `kind`, an `inside`/`has` " +
            "relation or a pattern for unfamiliar syntax, and when a pattern does not match code it " +
            "should. Give a short snippet: the construct and what surrounds it."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "language",
            "The grammar: java, kotlin, swift, python, go, rust, c, cpp (also typescript, tsx, " +
                "javascript, php, ruby).",
        )
        .addStringProperty("code", "The snippet, as the repository writes it.")
        .required("language", "code")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val said = args.string("language")
            ?: throw ToolFailure("Say which language the snippet is in.")
        // `grammar` answers null for a name it does not know. That null becomes a failure listing
        // the accepted names.
        val language = CodeCheck.grammar(said) ?: throw ToolFailure(
            "`$said` is not a language the linter reads.",
            "use one of java, kotlin, swift, python, go, rust, c, cpp, typescript, tsx, javascript, " +
                "php, ruby.",
        )

        val code = args["code"]?.takeIf { it.isString }?.asString().orEmpty()
        if (code.isBlank()) throw ToolFailure("Give the snippet to read.")
        // The limit counts string length in UTF-16 units, so a snippet of 3,999 passes and one of
        // 4,001 is refused with a hint to shorten it.
        if (code.length > MAX_CHARS) {
            throw ToolFailure(
                "The snippet is ${code.length} characters.",
                "give the construct and what surrounds it, under $MAX_CHARS characters.",
            )
        }

        // Any throwable from building the tree becomes a tool failure instead of escaping the
        // call. That includes an Error from a grammar that cannot be loaded.
        val tree = try {
            AstGrep(language, code)
        } catch (e: Throwable) {
            throw ToolFailure("The $said grammar could not read the snippet on this machine.")
        }

        // ERROR and MISSING nodes mean the snippet does not parse alone; the
        // tree is still drawn, with a hint to wrap the construct.
        val broken = tree.root.walk().count { it.kind == "ERROR" || it.isMissing }

        val out = StringBuilder()
        draw(out, tree, tree.root, 0)
        if (broken > 0) {
            out.append("\nThe snippet does not parse alone ($broken ERROR or MISSING nodes). Wrap the ")
            out.append("construct in what it needs (a function, a class) and, in a rule, use ")
            out.append("`pattern: { context: '<the wrapped code>', selector: <the construct's kind> }`.")
        }

        // This count includes the root and any ERROR nodes that are named.
        val named = tree.root.walk().count { it.isNamed }
        return ToolResult(output = out.toString(), summary = "$said: $named nodes")
    }

    /** One node per line, indented by depth, anonymous tokens left out: `condition: parenthesized_expression`. */
    private fun draw(out: StringBuilder, tree: AstGrep, node: SyntaxNode, depth: Int) {
        // Only named children are drawn and recursed into. A node whose children are all anonymous
        // tokens therefore counts as a leaf and prints its own text.
        val children = node.children.filter { it.isNamed }

        out.append("  ".repeat(depth))
        node.field?.let { out.append(it).append(": ") }
        out.append(if (node.isMissing) "MISSING ${node.kind}" else node.kind)

        // A leaf prints its text in quotes, with whitespace runs collapsed to one space.
        if (children.isEmpty()) {
            out.append(' ')
            out.append('"')
            // A leaf spanning "a\n    b" prints as "a b", so each node stays on one line.
            out.append(tree.text(node).replace(Regex("\\s+"), " "))
            out.append('"')
        }
        out.append('\n')

        // The recursion goes exactly as deep as the named tree.
        for (child in children) draw(out, tree, child, depth + 1)
    }

    companion object {
        const val NAME = "syntax_tree"
        private const val MAX_CHARS = 4000
    }
}
