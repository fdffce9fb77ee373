// Keeps an RPG Maker MV game's saves in files through the app's file API (NWJSApi), in the save
// folder of the game or of its id, in place of StorageManager's local-file calls.
(function () {
    if (typeof NWJSApi === 'undefined' || typeof StorageManager === 'undefined') return;

    function fileName(savefileId) {
        if (savefileId < 0) return 'config.rpgsave';
        if (savefileId === 0) return 'global.rpgsave';
        return 'file' + savefileId + '.rpgsave';
    }

    StorageManager.isLocalMode = function () {
        return true;
    };

    StorageManager.saveToLocalFile = function (savefileId, json) {
        NWJSApi.saveFile(fileName(savefileId), LZString.compressToBase64(json));
    };

    StorageManager.loadFromLocalFile = function (savefileId) {
        var data = String(NWJSApi.getFile(fileName(savefileId)));
        return data ? LZString.decompressFromBase64(data) : null;
    };

    StorageManager.localFileExists = function (savefileId) {
        return NWJSApi.isFileExists(fileName(savefileId));
    };

    StorageManager.removeLocalFile = function (savefileId) {
        NWJSApi.removeFile(fileName(savefileId));
    };
})();
