package com.valvonex.bitmapview.client;

import com.valvonex.libndy.DoubleRect;

import java.awt.Color;

/**
 * Un oggetto che cattura le notifiche di variazione di un documento.
 */
public class ViewListener {
    /**
     * Viene invocato quando abilita o disabilita la visualizzazione del documento.
     *
     * @param enabled <code>true</code> per abilitare la visualizzazione o <code>false</code> per disabilitarla.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onEnabledChanged(boolean enabled) throws Exception {
    };

    /**
     * Viene invocato quando il documento diventa attivo o meno.
     *
     * @param isActive <code>true</code> per rendere attivo il documento.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onVisibilityChanged(boolean isActive) throws Exception {
    };

    /**
     * Viene invocato quando varia la modalit&agrave; di visualizzazione del documento.
     *
     * @param displayMode         Indice della modalit&agrave;.
     * @param automaticEnhancemen <code>true</code> se attivo l'aggiustamento automatico della qualit&agrave; o
     *                            <code>false</code> altrimenti.
     * @param automaticColor      <code>true</code> se attivo l'aggiustamento automatico del colore o
     *                            <code>false</code> altrimenti.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onModeChanged(int displayMode, boolean automaticEnhancemen, boolean automaticColor) throws Exception {
    };

    /**
     * Viene invocato quando vengono specificati i nuovi colori da utilizzare per la visualizzazione monocromatica del
     * documento.
     *
     * @param detectColor          Indica se effettuare il test dei colori delle aree o meno.
     * @param blackWhiteBackground Colore delle aree a contenuto nullo.
     * @param black                Colore delle aree a contenuto scuro.
     * @param white                Colore delle aree a contenuto chiaro.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onColorsChanged(boolean detectColor, int blackWhiteBackground, Color black, Color white)
        throws Exception {
    };

    /**
     * Viene invocato quando varia il colore di sfondo.
     *
     * @param background Il nuovo colore di sfondo.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onBackgroundChanged(Color background) throws Exception {
    };

    /**
     * Viene invocato quando il colore di sfondo viene assegnato.
     *
     * @param whitePalette                  <code>true</code> se bianco &egrave; il colore di sfondo corrente.
     * @param colorNull                     Colore delle  celle a contenuto nullo.
     * @param colorNonNull                  Colore delle  celle non a contenuto nullo.
     */
    public void onPaletteChanged(boolean whitePalette, Color colorNull, Color colorNonNull) throws Exception {
    };

    /**
     * Viene invocato quando varia la posizione del documento nel puntatore 3D.
     *
     * @param locked <code>true</code> per assegnare come relativa la posizione del documento nel puntatore 3D o
     *               <code>false</code> altrimenti.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onLockChanged(boolean locked) throws Exception {
    };

    /**
     * Viene invocato quando variano le opzioni di visualizzazione del documento.
     *
     * @param freeze <code>true</code> se attivato il congelamento della pagina.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onOptionsChanged(boolean freeze, boolean showGrid, boolean showMark, Color markColor,
                                 DoubleRect markSize) throws Exception {
    };

    /**
     * Viene invocato quando varia la smussatura dell'immagine.
     *
     * @param smoothEnabled <code>true</code> se attivato la smussatura dell'immagine.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onSmoothChanged(boolean smoothEnabled) throws Exception {
    };

    /**
     * Viene invocato quando variano le impostazioni del documento.
     *
     * @param reversePalette <code>true</code> per rovesciare la palette o <code>false</code> altrimenti.
     * @param hugeBackground <code>true</code> per utilizzare il colore di sfondo globale o <code>false</code>
     *                       altrimenti.
     * @param lockView       <code>true</code> per assegnare come relativa la posizione del documento nel puntatore 3D
     *                       o
     *                       <code>false</code> altrimenti.
     * @param freeze         <code>true</code> se attivato il congelamento della pagina.
     * @param lockPage       <code>true</code> se attivato il blocco dell'indice della pagina o attivato il blocco della
     *                       posizione verticale della parte visibile dell'immagine <code>false</code> altrimenti.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onFlagsChanged(boolean reversePalette, boolean hugeBackground, boolean lockView, boolean freeze,
                               boolean lockPage) throws Exception {
    }

    /**
     * Viene invocato quando l'indice della pagina corrente varia.
     *
     * @param pageIndex L'indice della nuova pagina nel documento.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onIndexChanged(int pageIndex) throws Exception {
    };

    /**
     * Viene invocato quando varia il fattore di scala.
     *
     * @param level Il valore del nuovo fattore di scala.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onLevelChanged(int level) throws Exception {
    };

    /**
     * Viene invocato quando viene specificato il nuovo spostamento della parte visibile.
     *
     * @param offset Il nuovo spostamento.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onOffsetChanged(int offset) throws Exception {
    };

    /**
     * Viene invocato quando viene impostato il fattore di ingrandimento dell'immagine.
     *
     * @param factor Il nuovo valore del fattore di ingrandimento.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onScaleChanged(int factor) throws Exception {
    };

    /**
     * Viene invocato quando viene specificato il nuovo incremento dell'indice della pagina in sequenza.
     *
     * @param step L'incremento.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onStepChanged(int step) throws Exception {
    };

    /**
     * Viene invocato durante la reinizializzazione dell'immagine.
     *
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onReset() throws Exception {
    };

    /**
     * Viene invocato quando viene specificata una nuova palette di colori.
     *
     * @param palette La nuova palette di colori.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onPaletteSet(Color[] palette) throws Exception {
    };

    /**
     * Viene invocato quando viene specificata un'area di selezione della pagina.
     *
     * @param selection Il nuovo rettangolo di selezione.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onSelectionChanged(ViewSettings selection) throws Exception {
    };

    /**
     * Viene invocato quando viene sincronizzato il documento con relativo tempo di acquisizione.
     *
     * @param timestamp Il tempo di acquisizione.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onTimestampChanged(long timestamp) throws Exception {
    };

    /**
     * Viene invocato quando variano il filtro e la soglia delle differenze.
     *
     * @param mode        L'indice del filtro.
     * @param maskPercent La soglia.
     */
    public void onThresholdChanged(int mode, double maskPercent) throws Exception {
    };

    /**
     * Viene invocato quando vengono resettati i parametri di visualizzazione del documento.
     *
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onRefresh() throws Exception {
    };

    /**
     * Viene invocato quando varia la sorgente del documento.
     *
     * @param source La nuova sorgente del documento.
     * @throws Exception Se si verifica un errore nell'esecuzione dell'operazione.
     */
    public void onDocumentChanged(DocumentItem source) throws Exception {
    };
}
