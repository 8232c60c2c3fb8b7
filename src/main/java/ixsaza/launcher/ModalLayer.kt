package ixsaza.launcher

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.StackPane

/** Capa modal: al abrirse se coloca sobre el contenido con un fondo atenuado y muestra un único nodo centrado.
 *
 *  isManaged=false cuando está cerrada, para que el nodo oculto no ocupe espacio en el layout. */
class ModalLayer : StackPane() {
    private var dismissable = true

    init {
        styleClass.add("overlay-dim") // Clase de estilo del fondo atenuado
        isVisible = false
        isManaged = false
        setOnMouseClicked { if (it.target === this && dismissable) close() } // Un clic en el fondo (fuera del contenido) cierra si es cerrable.
    }

    /** ¿Hay un modal abierto? */
    fun isOpen(): Boolean = isVisible

    /** Muestra [content] centrado sobre la UI, sustituyendo cualquier contenido anterior. */
    fun show(content: Node, dismissable: Boolean = true) { // Cerrable con un clic fuera del contenido salvo que dismissable sea false.
        // Stored on every call, so one modal's setting never carries over to the next.
        this.dismissable = dismissable
        children.setAll(content)
        StackPane.setAlignment(content, Pos.CENTER)
        isManaged = true
        isVisible = true
    }

    /** Cierra el modal y quita su contenido. */
    fun close() {
        // Hidden and unmanaged together, so while closed the layer neither draws, takes clicks nor
        // occupies layout space.
        isVisible = false
        isManaged = false
        children.clear()
    }
}
