package quarivia.core.space.frontend.metadata.assembly

/**
 * A change (put, copy, move, delete) applied to the metadata held by a [MetadataAssembly]
 */
interface AssemblyAction {
    suspend fun execute(assembly: MetadataAssembly)
}
