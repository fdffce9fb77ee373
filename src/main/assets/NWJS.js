// Gives the game's scripts the NW.js calls that desktop builds make, require('fs') and
// require('path'), over the app's file API (NWJSApi).
(function () {
    if (typeof NWJSApi === 'undefined') return;

    // Drops empty and '.' parts and resolves '..', keeping a leading and a trailing '/'.
    function normalize(p) {
        var parts = [];
        p.split('/').forEach(function (part) {
            if (part === '..' && parts.length && parts[parts.length - 1] !== '..') parts.pop();
            else if (part === '..' && p.charAt(0) !== '/') parts.push(part);
            else if (part !== '' && part !== '.' && part !== '..') parts.push(part);
        });
        var result = (p.charAt(0) === '/' ? '/' : '') + parts.join('/');
        if (parts.length && p.charAt(p.length - 1) === '/') result += '/';
        return result || '.';
    }

    var path = {
        sep: '/',
        join: function () {
            return normalize(Array.prototype.slice.call(arguments).join('/'));
        },
        dirname: function (p) {
            var end = p.replace(/\/+$/, '').lastIndexOf('/');
            return end > 0 ? p.substring(0, end) : (end === 0 ? '/' : '.');
        },
        basename: function (p, ext) {
            var base = p.replace(/\/+$/, '');
            base = base.substring(base.lastIndexOf('/') + 1);
            if (ext && base !== ext && base.slice(-ext.length) === ext) base = base.slice(0, -ext.length);
            return base;
        },
        extname: function (p) {
            var base = path.basename(p);
            var dot = base.lastIndexOf('.');
            return dot > 0 ? base.substring(dot) : '';
        }
    };

    var fs = {
        existsSync: function (p) {
            return NWJSApi.existsSync(String(p));
        },
        mkdirSync: function (p) {
            NWJSApi.mkdirSync(String(p));
        },
        writeFileSync: function (p, data) {
            NWJSApi.writeFileSync(String(p), String(data));
        },
        readFileSync: function (p) {
            return String(NWJSApi.readFileSync(String(p)));
        },
        unlinkSync: function (p) {
            NWJSApi.unlinkSync(String(p));
        },
        readdirSync: function (p) {
            var entries = NWJSApi.readdirSync(String(p)) || [];
            var names = [];
            for (var i = 0; i < entries.length; i++) names.push(String(entries[i]));
            return names;
        }
    };

    window.require = function (name) {
        if (name === 'fs') return fs;
        if (name === 'path') return path;
        throw new Error("Cannot find module '" + name + "'");
    };
})();
