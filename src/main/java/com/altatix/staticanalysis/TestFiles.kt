package com.altatix.staticanalysis

/** Tells test code from the rest by the folder and file-name conventions of the languages the app reads. */
object TestFiles {
    // Folders that hold tests: test/, tests/, __tests__/, spec/, src/androidTest/, Swift's FooTests/.
    private val FOLDER = Regex("""test|tests|__tests__|spec|specs|androidTest|testFixtures|\w+Tests""")

    // FooTest.java, FooTests.kt, FooIT.java, FooSpec.kt, test_foo.py, foo_test.go, foo_spec.rb,
    // foo_unittest.cc, conftest.py, foo.test.ts, foo.spec.js.
    private val NAME = Regex("""(test_.*|.*_(test|tests|spec|unittest)|.*(Test|Tests|IT|Spec)|conftest)\.\w+|.*\.(test|spec)\.\w+""")

    fun isTest(path: String): Boolean {
        val parts = path.replace('\\', '/').split('/')
        return parts.dropLast(1).any(FOLDER::matches) || NAME.matches(parts.last())
    }
}
