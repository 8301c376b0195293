package plugin

/**
 * Results arrive as non-null Any, so implementations check the type themselves.
 */
interface ResultHandler {

    /**
     * handle the result value
     */
    fun handle(result: Any)

}
