/*
 * Provides the namespace objects that accessors extend, and resolves relative paths to bytes or
 * URIs under one fixed resource prefix.
 */
package lazer.shared.generated.resources

import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {
  public object drawable
  public object array
  public object font
  public object plurals
  public object string
  
  /**
   * For example, "drawable/compose-multiplatform.xml" resolves to the drawable entry's full path.
   */
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/lazer.shared.generated.resources/" + path)
  fun getUri(path: String): String = getResourceUri("composeResources/lazer.shared.generated.resources/" + path)
}
