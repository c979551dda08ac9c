/*
 * Script used by the customer pages of the application.
 *
 * Attachment questions: a question element with id "SRVQSTN_<questionId>" holds the name of the
 * uploaded file. KD.utils.FileLoader.open(element) opens a popup that posts the file to UploadFile;
 * the popup's answer then calls window.opener.KD.utils.FileLoader.questionObj and
 * window.opener.KD.utils.Action._setFileLink(questionObj) (UploadFile), or, when the upload failed,
 * removes the "<id>_link" element and shows the question element again (ServletHelper.sendError).
 */
var KD = window.KD || {};
KD.utils = KD.utils || {};

/** The context path of the application; the display page sets it. */
KD.utils.contextPath = KD.utils.contextPath || '';

/** Returns the value of the form field with the given name or id, or "" if there is none. */
KD.utils.fieldValue = function (name) {
    var element = document.getElementById(name) || document.getElementsByName(name)[0];
    return element ? element.value : '';
};

KD.utils.FileLoader = {
    /** The question element the current upload is for. */
    questionObj: null,

    /** Opens the upload popup for a question element (or its id). */
    open: function (question) {
        var questionObj = (typeof question === 'string') ? document.getElementById(question) : question;
        var questionId = questionObj.id.replace(/^SRVQSTN_/, '');
        var sessionId = KD.utils.fieldValue('sessionID');
        var action = KD.utils.contextPath + '/UploadFile?questionID=' + encodeURIComponent(questionId) +
            '&sessionID=' + encodeURIComponent(sessionId);
        var escape = function (value) {
            return String(value).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
        };
        KD.utils.FileLoader.questionObj = questionObj;
        var popup = window.open('', 'fileUpload', 'width=420,height=200');
        popup.document.open();
        popup.document.write(
            '<html><head><title>Upload File</title></head><body>' +
            '<form method="post" enctype="multipart/form-data" action="' + escape(location.protocol + '//' + location.host + action) + '">' +
            '<input type="hidden" name="CsrfToken" value="' + escape(KD.utils.fieldValue('CsrfToken')) + '">' +
            '<input type="file" name="' + escape(questionId) + '"> ' +
            '<input type="submit" value="Upload">' +
            '</form></body></html>');
        popup.document.close();
        return false;
    }
};

KD.utils.Action = {
    /**
     * Shows the uploaded file of a question as a download link (id "<question id>_link") in place
     * of the question element.
     */
    _setFileLink: function (questionObj) {
        var questionId = questionObj.id.replace(/^SRVQSTN_/, '');
        var fileName = questionObj.value;
        var link = document.getElementById(questionObj.id + '_link');
        if (!link) {
            link = document.createElement('a');
            link.id = questionObj.id + '_link';
            questionObj.parentNode.insertBefore(link, questionObj.nextSibling);
        }
        link.href = KD.utils.contextPath + '/SimpleDataRequest?dataRequestId=attachment&requestName=attachment' +
            '&sessionId=' + encodeURIComponent(KD.utils.fieldValue('sessionID')) +
            '&questionId=' + encodeURIComponent(questionId) +
            '&fileName=' + encodeURIComponent(fileName);
        link.textContent = fileName;
        questionObj.originalDisplay = questionObj.style.display;
        questionObj.style.display = 'none';
    }
};
