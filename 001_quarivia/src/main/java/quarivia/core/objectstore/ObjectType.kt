package quarivia.core.objectstore

/** The kinds of objects kept under a space's prefix, with the folder ([path]) each is kept in. */
enum class ObjectType(val path: String) {
    DIRECTORY("dir"),
    FILE("file"),
    CONTENT("content"),
    UPLOAD("upload")
}
