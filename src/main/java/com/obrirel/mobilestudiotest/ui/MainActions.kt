package com.obrirel.mobilestudiotest.ui

import com.obrirel.mobilestudiotest.net.CloudPlace

/**
 * Действия главного экрана, которые требуют Activity / Context.
 */
interface MainActions {
    /** Выбрать файл плагина. */
    fun pickPluginFile()
    /** Сообщить об изменении списка плагинов. */
    fun pluginsChanged()
    /** Применить смену темы. */
    fun applyThemeChange()
    /** Экспортировать выделенное. */
    fun exportSelection()
    /** Импортировать в toolbox. */
    fun importToToolbox()
    /** Добавить выделенное в toolbox. */
    fun addSelectionToToolbox()

    /**
     * Открыть место из массива байт; cloud — облачное место, если оно есть.
     */
    fun openPlaceBytes(name: String, bytes: ByteArray, cloud: CloudPlace?)

    /** Сохранить байты под предложенным именем; producer выдаёт содержимое. */
    fun saveBytesAs(fileName: String, producer: () -> ByteArray)
}
