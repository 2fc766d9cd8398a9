/*
 * Lists the OCR providers; APS is its only constant.
 */
package com.talbero.ecn4.ocr;

public enum Providers
{
    APS
}
