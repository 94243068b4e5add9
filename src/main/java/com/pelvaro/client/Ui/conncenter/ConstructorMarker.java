package com.pelvaro.client.Ui.conncenter;

/*
 * The ConstructorMarker class is used as a marker in constructors
 * to distinguish otherwise identical constructors.
 */
class ConstructorMarker {
}
