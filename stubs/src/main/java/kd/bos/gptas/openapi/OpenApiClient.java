/*
 * Stand-in for the host platform's OpenAPI client; the adapter only names it as a field's type.
 */
package kd.bos.gptas.openapi;

public class OpenApiClient {
}
