/*
 * Product fields with placeholder defaults: name "#NoName", numbers -1.
 */
package ru.brivora.domain

data class ProductBindingData (var name: String = "#NoName",
                          var code: Int = -1,
                          var id: Int = -1,
                          var category: Int = -1)
