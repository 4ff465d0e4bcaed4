/*
 * Page functions shared by every page of the program (the pages load it as theme:theme.js).
 * Java calls them through view.execute(...) or attaches them to elements with
 * addJavascriptEventListener(...); they work on ids the Java code created.
 */

function cgEl(id) {
    return id == null ? null : document.getElementById(id);
}

/**
 * Places a fixed-position element at left/top of the window. A transformed ancestor (centred
 * panels) moves the origin of fixed positioning, so the result is measured and corrected.
 */
function cgPlaceFixed(el, left, top) {
    el.style.left = left + 'px';
    el.style.top = top + 'px';
    var r = el.getBoundingClientRect();
    el.style.left = (left + left - r.left) + 'px';
    el.style.top = (top + top - r.top) + 'px';
}

/* ------------------------------------------------------------------ tooltips (CGTooltip) */

/** Shows the tooltip next to (below, or above near the bottom of the window) its anchor. */
function showCGTooltip(anchorId, tooltipId) {
    var anchor = cgEl(anchorId), tip = cgEl(tooltipId);
    if (!anchor || !tip) return;
    tip.classList.add('cg-tooltip-visible');
    var r = anchor.getBoundingClientRect();
    var w = tip.offsetWidth, h = tip.offsetHeight;
    var left = Math.min(Math.max(4, r.left), Math.max(4, window.innerWidth - w - 4));
    var top = r.bottom + 6;
    if (top + h > window.innerHeight - 4 && r.top - h - 6 >= 0) top = r.top - h - 6;
    cgPlaceFixed(tip, left, top);
}

function hideCGTooltip(tooltipId) {
    var tip = cgEl(tooltipId);
    if (tip) tip.classList.remove('cg-tooltip-visible');
}

/** Shows the tooltip only when the text element's content is cut off. */
function showCGTooltipIfOverflow(textId, tooltipId) {
    var text = cgEl(textId);
    if (!text) return;
    if (text.scrollWidth > text.clientWidth + 1 || text.scrollHeight > text.clientHeight + 1) {
        showCGTooltip(textId, tooltipId);
    }
}

/** Hides every tooltip of a freshly built list (their show/hide listeners are on the anchors). */
function cgResetTooltips(root) {
    var scope = (typeof root === 'string' ? cgEl(root) : root) || document;
    scope.querySelectorAll('.cg-tooltip-visible').forEach(function (t) { t.classList.remove('cg-tooltip-visible'); });
}

function loadTooltip() { cgResetTooltips('crypt_certForCryptColumn'); }
function encrypt_loadTooltip() { cgResetTooltips('crypt_fileToCryptColumn'); }
function ldap_loadTooltip() { cgResetTooltips('ldap_table'); }
function timestamp_loadTooltip() { cgResetTooltips('timestamp_tableBodyContentContainer'); }

/* ------------------------------------------------------------------ password inputs */

/** Switches the input between hidden and shown text and the icon between its two looks. */
function toggleShowHideIcon(iconId, inputId) {
    var icon = cgEl(iconId), input = cgEl(inputId);
    if (!input) return;
    var show = input.type === 'password';
    input.type = show ? 'text' : 'password';
    if (icon) {
        icon.classList.toggle('cg-show-icon', !show);
        icon.classList.toggle('cg-hide-icon', show);
    }
}

function sign_toggleShowHideIcon(iconId, inputId) { toggleShowHideIcon(iconId, inputId); }
function timestamp_toggleShowHideIcon(iconId, inputId) { toggleShowHideIcon(iconId, inputId); }

function cgFilled(id) {
    var el = cgEl(id);
    return !!el && el.value != null && el.value.length > 0;
}

function cgEnable(buttonId, enabled) {
    var b = cgEl(buttonId);
    if (b) b.disabled = !enabled;
}

/** Enter in a filled input presses the (enabled) button. */
function cgEnterPresses(evt, buttonId) {
    var b = cgEl(buttonId);
    if (evt && (evt.key === 'Enter' || evt.keyCode === 13) && b && !b.disabled) b.click();
}

/** Sign PIN panel: the sign button is enabled while the PIN is not empty. */
function signPinInputKeyUp(evt) {
    var button = 'sign_SignatureOperationPanel_signingPinArea_signButton';
    cgEnable(button, cgFilled('sign_SignatureOperationPanel_signingPinArea_pinInput'));
    cgEnterPresses(evt, button);
}

/** Expired remote-signature password: the button is enabled when all three inputs are filled. */
function passwordExpiredInputKeyUp(newId, confirmId, otpId, buttonId) {
    cgEnable(buttonId, cgFilled(newId) && cgFilled(confirmId) && cgFilled(otpId));
}

/** Time-stamp credentials: the mark button is enabled while the password is not empty. */
function passwordTextInputKeyUp(inputId, buttonId) {
    cgEnable(buttonId, cgFilled(inputId));
}

/* ------------------------------------------------------------------ required fields */

/** A filled required input loses its error look and its error label is hidden. */
function cgRefreshRequired(inputId, errorLabelId) {
    if (!cgFilled(inputId)) return;
    var input = cgEl(inputId), label = cgEl(errorLabelId);
    input.classList.remove('cg-textInput-Error');
    if (label) label.style.display = 'none';
}

function refreshProxyInput(inputId, errorLabelId) { cgRefreshRequired(inputId, errorLabelId); }
function refreshLdapTextInput(inputId, errorLabelId) { cgRefreshRequired(inputId, errorLabelId); }

/** While the LDAP "use the generic proxy" radio is checked, the LDAP input follows the generic one. */
function copyProxyValue(radioId, srcInputId, dstInputId) {
    var radio = cgEl(radioId), src = cgEl(srcInputId), dst = cgEl(dstInputId);
    if (!radio || !src || !dst) return;
    var box = radio.tagName === 'INPUT' ? radio : radio.querySelector('input');
    if (box && box.checked) dst.value = src.value;
}

/** LDAP search: the button is enabled when an e-mail or a fiscal code is typed. */
function updateLdapSearchButton(emailInputId, fiscalCodeInputId, buttonId) {
    var text = function (id) { var el = cgEl(id); return el && el.value ? el.value.trim() : ''; };
    cgEnable(buttonId, text(emailInputId).length > 0 || text(fiscalCodeInputId).length > 0);
}

/* ------------------------------------------------------------------ output file names */

var CG_FORBIDDEN_NAME_CHARS = /[\\\/:*?"<>|]/;

/** Characters not allowed in file names are refused; the given page function shows the notice. */
function cgFileNameFilter(inputId, notice) {
    var input = cgEl(inputId);
    if (!input || input.__cgNameFilter) return;
    input.__cgNameFilter = true;
    input.addEventListener('keypress', function (evt) {
        if (evt.key && evt.key.length === 1 && CG_FORBIDDEN_NAME_CHARS.test(evt.key)) {
            evt.preventDefault();
            if (typeof window[notice] === 'function') window[notice]();
        }
    });
    input.addEventListener('input', function () {
        if (CG_FORBIDDEN_NAME_CHARS.test(input.value)) {
            input.value = input.value.replace(new RegExp(CG_FORBIDDEN_NAME_CHARS.source, 'g'), '');
            if (typeof window[notice] === 'function') window[notice]();
        }
    });
}

function addKeyPressEventListener(inputId) { cgFileNameFilter(inputId, 'showForbiddenCharMessage'); }
function addMarkedFileNameEventListener(inputId) { cgFileNameFilter(inputId, 'showForbiddenCharMessageMark'); }

/** The typed output name goes to the form (page function of the file table's controller). */
function signedFileNameInputKeyUp(evt) {
    var t = evt && evt.target;
    if (t && typeof updateFileToSignName === 'function') updateFileToSignName(t.id, t.value);
}

function markedFileNameInputKeyUp(evt) {
    var t = evt && evt.target;
    if (t && typeof updateFileToMarkName === 'function') updateFileToMarkName(t.id, t.value);
}

/* ------------------------------------------------------------------ layout of column tables */

/**
 * Column tables keep each row's cells in separate column elements: the n-th children of the
 * given columns get the height of the tallest of them, so the rows line up.
 */
function cgAlignRows(columns) {
    columns = columns.filter(function (c) { return !!c; });
    var rows = 0;
    columns.forEach(function (c) {
        Array.prototype.forEach.call(c.children, function (cell) { cell.style.minHeight = ''; });
        rows = Math.max(rows, c.children.length);
    });
    for (var i = 0; i < rows; i++) {
        var h = 0;
        columns.forEach(function (c) { if (c.children[i]) h = Math.max(h, c.children[i].offsetHeight); });
        columns.forEach(function (c) { if (c.children[i]) c.children[i].style.minHeight = h + 'px'; });
    }
}

/** Aligns the rows of every CGTable (outcome panels) on the page. */
function cgAlignTables() {
    document.querySelectorAll('.cg-tableBody').forEach(function (body) {
        cgAlignRows(Array.prototype.filter.call(body.children, function (c) { return c.classList.contains('cg-tableColumn'); }));
    });
}

function encrypt_OutcomeAlignColumn() { cgAlignTables(); }
function sign_signatureOutcomeAlignColumn() { cgAlignTables(); }
function timestamp_signatureOutcomeAlignColumn() { cgAlignTables(); }

/** One table cell changed size (ResizeObserver through the toolkit): its table is aligned again. */
function cellResized(cellId) {
    var cell = cgEl(cellId);
    if (!cell) return;
    if (cell.closest('#sign_tableBodyContentContainer')) sign_refreshCellWidth();
    else if (cell.closest('#timestamp_tableBodyContentContainer')) timestamp_refreshCellWidth();
}

/** Encrypt columns: each column lists its own items, one cell a row; nothing to pair. */
function refreshCellWidth() {
    ['crypt_fileToCryptColumn', 'crypt_certForCryptColumn'].forEach(function (id) {
        var c = cgEl(id);
        if (c) Array.prototype.forEach.call(c.children, function (cell) { cell.style.minHeight = ''; });
    });
}

function sign_refreshCellWidth() {
    cgAlignRows([cgEl('sign_fileToSignColumn'), cgEl('sign_signedFileColumn')]);
    set_asicE_height();
}

/** The single ASiC-E output cell spans all the rows of the files column. */
function set_asicE_height() {
    var files = cgEl('sign_fileToSignColumn'), asic = cgEl('sign_asicEFileColumn');
    if (files && asic) asic.style.minHeight = files.offsetHeight + 'px';
}

function timestamp_refreshCellWidth() {
    cgAlignRows([cgEl('timestamp_fileToSignColumn'), cgEl('timestamp_signedFileColumn')]);
}

function sign_resize() { sign_refreshCellWidth(); }
function sign_loadResizable() { sign_refreshCellWidth(); }
function timestamp_resize() { timestamp_refreshCellWidth(); }
function timestamp_loadResizable() { timestamp_refreshCellWidth(); }

/* ------------------------------------------------------------------ certificate details */

/** Scrolls the certificate path tree to its last (leaf) certificate. */
function scrollToLastCert() {
    var tree = cgEl('certificateTree');
    if (!tree) return;
    var items = tree.querySelectorAll('.cd_selectionArea');
    if (items.length) items[items.length - 1].scrollIntoView({ block: 'nearest' });
    tree.scrollTop = tree.scrollHeight;
}

/** Called after the details HTML is replaced: links open through their Java listeners only. */
function update() {
    document.querySelectorAll('.cd_external, [id^="certDetailsUrl_"]').forEach(function (a) {
        if (a.tagName === 'A' && !a.__cgNoNav) {
            a.__cgNoNav = true;
            a.addEventListener('click', function (evt) { evt.preventDefault(); });
        }
    });
}

/* ------------------------------------------------------------------ combo boxes (CGComboBox) */

function cgComboToggle(comboId) {
    var combo = cgEl(comboId);
    if (!combo) return;
    if (combo.classList.contains('cg-combobox-open')) { cgComboClose(comboId); return; }
    document.querySelectorAll('.cg-combobox-open').forEach(function (c) { c.classList.remove('cg-combobox-open'); });
    var items = cgEl(comboId + '_items');
    combo.classList.add('cg-combobox-open');
    if (!items) return;
    var selected = items.querySelector('.cg-combobox-item-selected');
    var r = combo.getBoundingClientRect();
    items.style.minWidth = r.width + 'px';
    items.style.maxHeight = '';
    var below = window.innerHeight - r.bottom - 4;
    var height = items.offsetHeight;
    if (height > below && r.top > below) {
        height = Math.min(height, r.top - 4);
        items.style.maxHeight = height + 'px';
        cgPlaceFixed(items, r.left, r.top - height);
    } else {
        items.style.maxHeight = below + 'px';
        cgPlaceFixed(items, r.left, r.bottom);
    }
    if (selected) items.scrollTop = selected.offsetTop - (items.clientHeight - selected.offsetHeight) / 2;
}

function cgComboClose(comboId) {
    var combo = cgEl(comboId);
    if (combo) combo.classList.remove('cg-combobox-open');
}

/* A press outside an open list closes it. */
document.addEventListener('mousedown', function (evt) {
    document.querySelectorAll('.cg-combobox-open').forEach(function (c) {
        if (!c.contains(evt.target)) c.classList.remove('cg-combobox-open');
    });
}, true);

/* ------------------------------------------------------------------ Escape key */

/*
 * WebKitGTK inside the SWT browser swallows the keydown of Escape (its keyup arrives), while the
 * panels close on an Escape keydown (ClosablePanel.closeOnEsc). When an Escape keyup comes without
 * its keydown, the keydown is sent to the focused element here.
 */
(function () {
    var escDown = false;
    document.addEventListener('keydown', function (evt) {
        if (evt.keyCode === 27 && evt.isTrusted) escDown = true;
    }, true);
    document.addEventListener('keyup', function (evt) {
        if (evt.keyCode !== 27) return;
        if (!escDown) {
            var down = new KeyboardEvent('keydown', { key: 'Escape', code: 'Escape', bubbles: true, cancelable: true });
            Object.defineProperty(down, 'keyCode', { get: function () { return 27; } });
            Object.defineProperty(down, 'which', { get: function () { return 27; } });
            (document.activeElement || document.body).dispatchEvent(down);
        }
        escDown = false;
    }, true);
})();

/* ------------------------------------------------------------------ PDF viewer (PdfViewerPanel) */

/**
 * Sets up the viewer's pages area: with drawing on, a drag with the left button on a page
 * (.pdfViewer_page) draws a box, handed on release (when at least 8 x 8 px) to the page function
 * pdfViewerBoxDrawn(pageId, x, y, width, height) in pixels from the page's top-left corner. Presses
 * on a placed box, an empty field or a button draw nothing. The label shows the page in view
 * (template with {p} and {n}).
 */
function pdfViewerInit(areaId, labelId, template, drawing) {
    var area = cgEl(areaId);
    if (!area || area.__pdfViewer) return;
    area.__pdfViewer = { label: labelId, template: template, keep: 0 };
    var drag = null;
    var place = function (evt) {
        var r = drag.page.getBoundingClientRect();
        var x = Math.min(Math.max(evt.clientX - r.left, 0), r.width);
        var y = Math.min(Math.max(evt.clientY - r.top, 0), r.height);
        drag.x = Math.min(drag.x0, x);
        drag.y = Math.min(drag.y0, y);
        drag.w = Math.abs(x - drag.x0);
        drag.h = Math.abs(y - drag.y0);
        drag.box.style.left = drag.x + 'px';
        drag.box.style.top = drag.y + 'px';
        drag.box.style.width = drag.w + 'px';
        drag.box.style.height = drag.h + 'px';
    };
    if (drawing) {
        area.addEventListener('mousedown', function (evt) {
            var page = evt.target.closest ? evt.target.closest('.pdfViewer_page') : null;
            if (evt.button !== 0 || !page || evt.target.closest('.pdfViewer_appearance, .pdfViewer_field, button')) return;
            evt.preventDefault();
            var r = page.getBoundingClientRect();
            var box = document.createElement('div');
            box.className = 'pdfViewer_drawing';
            page.appendChild(box);
            drag = { page: page, box: box, x0: evt.clientX - r.left, y0: evt.clientY - r.top };
            place(evt);
        });
        document.addEventListener('mousemove', function (evt) { if (drag) place(evt); });
        document.addEventListener('mouseup', function (evt) {
            if (!drag) return;
            place(evt);
            var d = drag;
            drag = null;
            d.box.remove();
            if (d.w >= 8 && d.h >= 8 && typeof pdfViewerBoxDrawn === 'function') {
                pdfViewerBoxDrawn(d.page.id, d.x, d.y, d.w, d.h);
            }
        });
    }
    area.addEventListener('scroll', function () { pdfViewerPageLabel(areaId); });
    pdfViewerPageLabel(areaId);
}

function pdfViewerPages(area) {
    return area ? area.querySelectorAll('.pdfViewer_page') : [];
}

/** Index of the page in view: the first whose bottom is below the top third of the area. */
function pdfViewerCurrentPage(area) {
    var pages = pdfViewerPages(area);
    var line = area.getBoundingClientRect().top + area.clientHeight / 3;
    for (var i = 0; i < pages.length; i++) {
        if (pages[i].getBoundingClientRect().bottom > line) return i;
    }
    return Math.max(pages.length - 1, 0);
}

function pdfViewerPageLabel(areaId) {
    var area = cgEl(areaId), v = area && area.__pdfViewer;
    if (!v) return;
    var label = cgEl(v.label), n = pdfViewerPages(area).length;
    if (label) label.textContent = n ? v.template.replace('{p}', pdfViewerCurrentPage(area) + 1).replace('{n}', n) : '';
}

function pdfViewerShowPage(areaId, index) {
    var area = cgEl(areaId), pages = pdfViewerPages(area);
    if (!pages.length) { pdfViewerPageLabel(areaId); return; }
    var page = pages[Math.min(Math.max(index, 0), pages.length - 1)];
    area.scrollTop += page.getBoundingClientRect().top - area.getBoundingClientRect().top - 12;
    pdfViewerPageLabel(areaId);
}

function pdfViewerGoPage(areaId, delta) {
    var area = cgEl(areaId);
    if (area) pdfViewerShowPage(areaId, pdfViewerCurrentPage(area) + delta);
}

/** Before the pages are drawn again (zoom): the page in view, shown again by RestorePage. */
function pdfViewerKeepPage(areaId) {
    var area = cgEl(areaId);
    if (area && area.__pdfViewer) area.__pdfViewer.keep = pdfViewerCurrentPage(area);
}

function pdfViewerRestorePage(areaId) {
    var area = cgEl(areaId);
    if (area && area.__pdfViewer) pdfViewerShowPage(areaId, area.__pdfViewer.keep);
}
